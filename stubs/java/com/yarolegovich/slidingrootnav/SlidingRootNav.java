// Stand-in for the sliding drawer library (com.yarolegovich.slidingrootnav): only the members
// the app calls.
package com.yarolegovich.slidingrootnav;

public interface SlidingRootNav {

    boolean isMenuOpened();

    void openMenu();

    void closeMenu();
}

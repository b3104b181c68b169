/*
 * Enumerates every resource id of package 0x7f that the running Resources can name, then checks
 * each R class field against it. The scan fills apk (name to id) and names (id to name). check
 * walks the nested classes of both R classes and records mismatches in wrong; the test fails if
 * any were found or if too few fields could be compared.
 */
package com.bellabex.gamedns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every resource that both R.java files name and the built resource apk holds has exactly
 * R.java's id (anim and attr included: the build swaps their type ids after aapt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    private final Map<String, Integer> apk = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private final List<String> wrong = new ArrayList<>();

    @Test
    public void idsMatchRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Spot checks that anim, attr and layout ids resolve to the expected names before the bulk
        // scan relies on them.
        assertEquals("anim/fade_in", name(res, R.anim.fade_in));
        assertEquals("attr/selectableItemBackground", name(res, R.attr.selectableItemBackground));
        assertEquals("layout/activity_home_content", name(res, R.layout.activity_home_content));
        // every resource of package 0x7f, by type and R field name
        for (int type = 1; type < 0x20; type++) {
            for (int entry = 0; entry < 0x1000; entry++) {
                // Package in the top byte, type in the next, entry in the low bits: type 2, entry
                // 5 gives 0x7f020005.
                int id = 0x7f000000 | type << 16 | entry;
                String n = name(res, id);
                if (n != null) {
                    // R field names use underscores where resource names may hold '.', ':' or '-',
                    // so the key is normalised to match them.
                    apk.put(n.replaceAll("[.:-]", "_"), id);
                    names.put(id, n);
                }
            }
        }
        int checked = check(R.class) + check(com.galsaren.popupdialog.R.class);
        assertTrue(wrong.size() + " wrong ids: " + wrong, wrong.isEmpty());
        // Guards against a vacuous pass when few names line up.
        assertTrue(checked > 100);
    }

    private int check(Class<?> r) throws Exception {
        int checked = 0;
        for (Class<?> type : r.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == int[].class) {
                    // Styleable arrays may list only attribute ids; any other resource found in
                    // one is recorded.
                    for (int id : (int[]) f.get(null)) {
                        String n = names.get(id);
                        if (n != null && !n.startsWith("attr/")) {
                            wrong.add(f.getName() + " holds " + n);
                        }
                    }
                }
                // Plain int fields of styleable are indices into those arrays, not ids, so they
                // are skipped.
                if (f.getType() != int.class || type.getSimpleName().equals("styleable")) {
                    continue;
                }
                Integer id = apk.get(type.getSimpleName() + "/" + f.getName());
                if (id != null) {
                    checked++;
                    if (id != f.getInt(null)) {
                        wrong.add(type.getSimpleName() + "/" + f.getName() + " is " + Integer.toHexString(id));
                    }
                }
            }
        }
        return checked;
    }

    private static String name(Resources res, int id) {
        try {
            return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}

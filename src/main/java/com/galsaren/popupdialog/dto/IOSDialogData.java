package com.galsaren.popupdialog.dto;

/**
 * The iOS-style dialog shows the same texts and colours as the alert dialog.
 */
public class IOSDialogData extends AlertDialogData {
}

/*
 * Plain holder of the four texts and four text colours a popup dialog shows; every field starts
 * null and changes only through its setter. The colours are boxed Integer resource ids so that
 * null can mean no colour chosen, which the dialogTextColor binding adapter answers by leaving the
 * layout's colour in place.
 */
package com.galsaren.popupdialog.dto;

/**
 * Texts of an alert dialog. The colours are colour resource ids; null keeps the layout's colour.
 */
public class AlertDialogData {
    private String heading;
    private String description;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * A non-null value must be a colour resource id, not an ARGB value, because the adapter
     * resolves it with ContextCompat.getColor.
     */
    private Integer headingTextColor;
    private Integer descriptionTextColor;
    private Integer positiveButtonTextColor;
    private Integer negativeButtonTextColor;

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    /**
     * Returns the boxed value; assigning a null result to an int unboxes it and throws
     * NullPointerException.
     */
    public Integer getHeadingTextColor() {
        return headingTextColor;
    }

    public void setHeadingTextColor(Integer headingTextColor) {
        this.headingTextColor = headingTextColor;
    }

    public Integer getDescriptionTextColor() {
        return descriptionTextColor;
    }

    public void setDescriptionTextColor(Integer descriptionTextColor) {
        this.descriptionTextColor = descriptionTextColor;
    }

    public Integer getPositiveButtonTextColor() {
        return positiveButtonTextColor;
    }

    public void setPositiveButtonTextColor(Integer positiveButtonTextColor) {
        this.positiveButtonTextColor = positiveButtonTextColor;
    }

    public Integer getNegativeButtonTextColor() {
        return negativeButtonTextColor;
    }

    public void setNegativeButtonTextColor(Integer negativeButtonTextColor) {
        this.negativeButtonTextColor = negativeButtonTextColor;
    }
}

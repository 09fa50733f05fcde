package me.grantland.widget;

public final class b_2 {
    // Attribute resource ids in index order: minTextSize, precision, sizeToFit
    public static final int[] AutofitTextView = new int[]{
        2130837670,
        2130837687,
        2130837708
    };

    /**
     * Each index must match its id's position in the AutofitTextView array.
     */
    public static final int AutofitTextView_minTextSize = 0;
    public static final int AutofitTextView_precision = 1;
    public static final int AutofitTextView_sizeToFit = 2;
}

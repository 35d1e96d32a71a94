/*
 * Holds the app's color theme as one shared instance. It stores three choices (main, main font and
 * font color) as indexes into a fixed table of six color resources. Indexes are saved to the
 * "theme" preferences and read back at construction, defaulting to 0. Resolved colors are cached
 * in mColors. Observers hear only about changes made by changeColorRandom.
 */
package com.cyrevo.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrevo.wifiplus.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    private static final String FLAG_MAIN_COLOR = "MainColor";
    private static final String FLAG_FONT_COLOR = "FontColor";
    private static final String FLAG_MAIN_FONT_COLOR = "MainFontColor";
    private static ThemeManager mThemeManager;
    /**
     * Order matters: stored indexes point into this table, so valid indexes are 0 to 5, and 0
     * (R.color.main) is the default.
     */
    private static final int[] mColorIds = new int[]{R.color.main, R.color.colorPrimaryDark, R.color.purple, R.color.colorAccent, R.color.yellow, R.color.gray};
    private Context mContext;
    private int mMainColor;
    private int mFontColor;
    private int mMainFontColor;
    private int[] mColors;
    private List<ThemeObserver> mThemeObservers;
    private int mMainColorIndex;
    private int mFontColorIndex;
    private int mMainFontColorIndex;
    private SharedPreferences mThemeSharedPreferences;

    /**
     * The first caller's Context is kept for the life of the instance; later calls ignore their
     * argument.
     */
    public static synchronized ThemeManager getIntence(Context context) {
        if (mThemeManager == null) {
            mThemeManager = new ThemeManager(context);
        }
        return mThemeManager;
    }

    public ThemeManager(Context context) {
        mContext = context;
        mThemeSharedPreferences = mContext.getSharedPreferences("theme", Context.MODE_PRIVATE);
        mColors = new int[mColorIds.length];
        for (int i = 0; i < mColorIds.length; i++) {
            mColors[i] = mContext.getResources().getColor(mColorIds[i]);
        }

        // Each setter writes its value back to preferences, so loading at startup also rewrites
        // the same indexes.
        setMainColor(mThemeSharedPreferences.getInt(FLAG_MAIN_COLOR, 0));

        setMainFontColor(mThemeSharedPreferences.getInt(FLAG_MAIN_FONT_COLOR, 0));

        setFontColor(mThemeSharedPreferences.getInt(FLAG_FONT_COLOR, 0));
    }

    public interface ThemeObserver {
        void onThemeChanged();
    }

    /**
     * Created lazily; an observer already in the list is not added twice.
     */
    public void regeditObserver(ThemeObserver observer) {
        if (mThemeObservers == null) {
            mThemeObservers = new ArrayList<ThemeObserver>();
        }
        if (!mThemeObservers.contains(observer)) {
            mThemeObservers.add(observer);
        }
    }

    public void unRegeditObserver(ThemeObserver observer) {
        if (mThemeObservers != null && mThemeObservers.contains(observer)) {
            mThemeObservers.remove(observer);
        }
    }

    public void changeColorRandom() {
        // Math.random() is in [0, 1), so this gives 0 to 5; for example 0.83 * 6 = 4.98 truncates
        // to 4, the yellow entry.
        int color = (int) (Math.random() * 6);
        setMainColor(color);
        setMainFontColor(color);

        // The font color is not changed here, and observers are notified only after both colors
        // are set.
        if (mThemeObservers != null) {
            for (ThemeObserver observer : mThemeObservers) {
                observer.onThemeChanged();
            }
        }
    }

    public int getMainColor() {
        return mMainColor;
    }

    public int getMainColorId() {
        return mColorIds[mMainColorIndex];
    }

    /**
     * Caches the resolved color and its index, then saves the index with apply, which writes to
     * disk in the background. The setters do not notify observers.
     */
    public void setMainColor(int mainColor) {
        mMainColor = mColors[mainColor];
        mMainColorIndex = mainColor;
        SharedPreferences.Editor editor = mThemeSharedPreferences.edit();
        editor.putInt(FLAG_MAIN_COLOR, mainColor);
        editor.apply();
    }

    public int getMainFontColor() {
        return mMainFontColor;
    }

    public int getMainFontColorId() {
        return mColorIds[mMainFontColorIndex];
    }

    public void setMainFontColor(int mainFontColor) {
        mMainFontColor = mColors[mainFontColor];

        mMainFontColorIndex = mainFontColor;
        SharedPreferences.Editor editor = mThemeSharedPreferences.edit();
        editor.putInt(FLAG_MAIN_FONT_COLOR, mainFontColor);
        editor.apply();
    }

    public int getFontColor() {
        return mFontColor;
    }

    public int getFontColorId() {
        return mColorIds[mFontColorIndex];
    }

    public void setFontColor(int fontColor) {
        mFontColor = mColors[fontColor];

        mFontColorIndex = fontColor;
        SharedPreferences.Editor editor = mThemeSharedPreferences.edit();
        editor.putInt(FLAG_FONT_COLOR, fontColor);
        editor.apply();
    }
}

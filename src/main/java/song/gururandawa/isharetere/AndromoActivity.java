package song.gururandawa.isharetere;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen's content, sets its toolbar as the action bar
 * and hands the toolbar's colours to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the context's theme is one of a family, such as "material". */
    static class ThemeChecker {
        boolean hasTheme(Context context, String name) {
            int themeRes = context.getApplicationInfo().theme;
            return themeRes != 0 && context.getResources().getResourceEntryName(themeRes)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout; it must hold a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar's background colour and the colour of its text and icons. */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
    }

    /** Called when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(
                        isParentReachable() && getParentClassNamesArray().length > 0);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now, so the colours can be applied to them.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int toolbarColor = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1;
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            int iconColor = themeRes != 0
                    ? ThemeUtils.getToolbarColor(ThemeUtils.createTheme(this, themeRes)) : -1;
            onToolbarSwatchReady(toolbarColor, iconColor);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /** Finishes the options menu that a screen has inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}

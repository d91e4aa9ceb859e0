package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Shows a menu popup anchored to a view. The popup is built lazily and dropped on dismiss, so
 * every showing after a dismiss gets a new instance built from the fields here.
 */
public class MenuPopupHelper {
    private final Context context;
    private final ak menu;
    private View anchorView;

    private final int popupStyleAttr;
    private final int popupStyleRes;

    private boolean forceShowIcon;
    private final boolean overflowOnly;

    private ar.a presenterCallback;
    private ap popup;

    private PopupWindow.OnDismissListener dismissListener;

    // Resolved against the anchor's layout direction when offsets are used
    private int gravity = Gravity.START;

    private final PopupWindow.OnDismissListener internalDismissListener =
            new PopupWindow.OnDismissListener() {
                @Override public void onDismiss() {
                    onPopupDismiss();
                }
            };

    public MenuPopupHelper(Context context, ak menu,
                           View anchorView, boolean overflowOnly,
                           int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
    }

    public MenuPopupHelper(Context context, ak menu,
                           View anchorView, boolean overflowOnly, int popupStyleAttr) {
        this(context, menu, anchorView, overflowOnly, popupStyleAttr, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setAnchorView(View anchor) {
        anchorView = anchor;
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        // Stored for future popups and also applied to the one that currently exists.
        this.forceShowIcon = forceShowIcon;
        if (popup != null) {
            popup.b(forceShowIcon);
        }
    }

    /**
     * Set the gravity used to align the popup window to its anchor view.
     * <p>
     * If the popup is showing, calling this method will take effect only
     * the next time the popup is shown.
     *
     * @param gravity the gravity used to align the popup window
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Shows the popup anchored to the anchor view.
     *
     * @throws IllegalStateException if no anchor view was specified
     */
    public void verifyAnchor() {
        // Throws only when the popup is not already showing and no anchor is set.
        if (!tryShow()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }

    /**
     * @return the popup instance, created on first use
     */
    public ap getPopup() {
        if (popup == null) {
            popup = createPopup();
        }
        return popup;
    }

    /**
     * Attempts to show the popup anchored to an existing view.
     *
     * @return {@code false} if no anchor view was specified
     */
    public boolean tryShow() {
        // An already showing popup counts as success; it is not moved or reconfigured.
        if (isShowing()) {
            return true;
        } else if (anchorView == null) {
            return false;
        }

        showPopup(0, 0, false, false);
        return true;
    }

    /**
     * Attempts to show the popup anchored to an existing view at the given position.
     *
     * @param x horizontal coordinate to anchor the popup at
     * @param y vertical coordinate to anchor the popup at
     * @return {@code false} if no anchor view was specified
     */
    public boolean tryShowAt(int x, int y) {
        if (isShowing()) {
            return true;
        } else if (anchorView == null) {
            return false;
        }

        showPopup(x, y, true, true);
        return true;
    }


    /**
     * The popup type is chosen each time one is created, so a changed display or anchor takes
     * effect on the next creation.
     */
    private ap createPopup() {
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point displaySize = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            // From API 17, getRealSize includes the area taken by system decorations.
            display.getRealSize(displaySize);
        } else {
            display.getSize(displaySize);
        }
        // Using the smaller side makes the choice the same in portrait and landscape.
        final int smallestWidth = Math.min(displaySize.x, displaySize.y);
        final int minSmallestWidthCascading =
                context.getResources().getDimensionPixelSize(a.d.abc_cascading_menus_min_smallest_width);
        final boolean enableCascadingSubmenus = smallestWidth >= minSmallestWidthCascading;

        final ap popup;
        if (enableCascadingSubmenus) {
            popup = new ah(context, anchorView,
                    popupStyleAttr, popupStyleRes, overflowOnly);
        } else {
            popup = new aw(context, menu, anchorView,
                    popupStyleAttr, popupStyleRes, overflowOnly);
        }

        // Assign initial options based on arguments.
        popup.a(menu);
        popup.a(internalDismissListener);
        popup.a(anchorView);

        // Request that the previously configured presenter callback be applied to the popup.
        popup.a(presenterCallback);
        popup.b(forceShowIcon);
        popup.a(gravity);

        return popup;
    }

    private void showPopup(final int xOffset, final int yOffset,
                           final boolean useOffsets, final boolean showTitle) {
        final ap popup = getPopup();
        popup.c(showTitle);

        if (useOffsets) {
            final int layoutDirection = gc.f(anchorView);
            // The offset is used as given unless the resolved horizontal gravity is RIGHT. In that
            // case it is moved left by the anchor width. For example, xOffset 300 with a 120 px
            // wide anchor gives finalX 180.
            final int absGravity = fn.a(gravity, layoutDirection) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int finalX = absGravity == Gravity.RIGHT
                    ? xOffset - anchorView.getWidth()
                    : xOffset;
            popup.b(finalX);
            popup.c(yOffset);

            final float density = context.getResources().getDisplayMetrics().density;
            // Half of a 48 dp square centred on the touch point. At density 2.0, halfSize is 48,
            // and finalX 180 with yOffset 400 gives Rect(132, 352, 228, 448).
            final int halfSize = (int) (48 * density / 2);

            popup.a(new Rect(
                    finalX - halfSize, yOffset - halfSize, finalX + halfSize, yOffset + halfSize
            ));
        }

        popup.a();
    }

    /**
     * Hide any currently showing popup.
     */
    public void dismiss() {
        if (isShowing()) {
            popup.d();
        }
    }

    protected void onPopupDismiss() {
        // Clear the popup so that #isShowing() will return the correct value during callbacks.
        popup = null;

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * @return {@code true} if the popup is currently showing, {@code false} otherwise.
     */
    public boolean isShowing() {
        return popup != null && popup.e();
    }

    /**
     * Specify a listener to receive callbacks related to the presentation of this
     * popup.
     *
     * @param listener Listener to notify
     */
    public void setPresenterCallback(ar.a listener) {
        // Kept for popups created later and also applied to the current one.
        presenterCallback = listener;
        if (popup != null) {
            popup.a(listener);
        }
    }
}

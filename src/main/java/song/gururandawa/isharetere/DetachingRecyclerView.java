/*
 * Detaches the adapter whenever the list leaves its window, so an off-screen list no longer holds
 * it or its item views.
 */
package song.gururandawa.isharetere;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views still attached; a null adapter
        // leaves the list empty until one is set again.
        swapAdapter(null, true);
    }
}

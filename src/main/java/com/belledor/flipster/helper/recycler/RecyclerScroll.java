package com.belledor.flipster.helper.recycler;

import android.support.v7.widget.RecyclerView;

/**
 * Calls hide() when the list starts scrolling down and show() when it starts scrolling up, once
 * for each change of direction.
 */
public abstract class RecyclerScroll extends RecyclerView.OnScrollListener {

    private boolean visible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > 0 && visible) {
            visible = false;
            hide();
        } else if (dy < 0 && !visible) {
            visible = true;
            show();
        }
    }

    public abstract void show();

    public abstract void hide();
}

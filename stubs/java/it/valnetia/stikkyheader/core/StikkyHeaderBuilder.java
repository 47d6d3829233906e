// Stand-in for StikkyHeader (it.valnetia.stikkyheader.core): keeps a header above a ListView and moves it with the list.
package it.valnetia.stikkyheader.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

public class StikkyHeaderBuilder {

    private final ListView listView;
    private int headerId;
    private ViewGroup root;
    private int minHeightHeader;
    private HeaderAnimator animator;

    private StikkyHeaderBuilder(ListView listView) {
        this.listView = listView;
    }

    public static StikkyHeaderBuilder stickTo(ListView listView) {
        return new StikkyHeaderBuilder(listView);
    }

    public StikkyHeaderBuilder setHeader(int id, ViewGroup root) {
        this.headerId = id;
        this.root = root;
        return this;
    }

    public StikkyHeaderBuilder minHeightHeaderDim(int resDimension) {
        minHeightHeader = listView.getResources().getDimensionPixelSize(resDimension);
        return this;
    }

    public StikkyHeaderBuilder animator(HeaderAnimator animator) {
        this.animator = animator;
        return this;
    }

    public void build() {
        final View header = root.findViewById(headerId);
        final View placeholder = new View(listView.getContext());
        placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getLayoutParams().height));
        listView.addHeaderView(placeholder, null, false);
        animator.setupAnimator(header, minHeightHeader);

        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (placeholder.getLayoutParams().height != header.getHeight()) {
                    placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getHeight()));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                animator.onScroll(firstVisibleItem == 0 && first != null ? -first.getTop() : Integer.MAX_VALUE);
            }
        });
    }
}

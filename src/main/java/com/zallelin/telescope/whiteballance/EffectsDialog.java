/*
 * Builds a fresh vertical list of TextViews inside a ScrollView, one per EffectItem, and adds it
 * centred to the given parent. The item at the container's selected index is marked as selected.
 * The list has no dismissal other than a tap on an item. Each call adds another list to the
 * parent.
 */
package com.zallelin.telescope.whiteballance;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.telescope.R;

import java.util.List;

/**
 * A scrolling list of items put into a parent layout. A tap on an item empties the parent and
 * reports the item to the listener, which may be set after setParentView.
 */
public class EffectsDialog {

    public interface OnDismissListener {
        void onDismiss(EffectItem currentEffect);
    }

    private OnDismissListener listener;

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void setParentView(final RelativeLayout parent, EffectsContainer container) {
        Context context = parent.getContext();
        // 12 dp in pixels; for example, density 2.0 gives 24 px of padding.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        List<EffectItem> items = container.getItems();
        for (int i = 0; i < items.size(); i++) {
            final EffectItem item = items.get(i);
            TextView txt = new TextView(context);
            txt.setText(item.getTitle());
            txt.setTextColor(Color.WHITE);
            txt.setTextSize(16);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(pad, pad, pad, pad);
            txt.setBackgroundResource(R.drawable.btn_bg);
            // A selected index of −1 matches no row, so no row is marked.
            txt.setSelected(i == container.getSelectedIndex());
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every child of the parent, not only this list, so anything else the
                    // caller put there goes too.
                    parent.removeAllViews();
                    if (listener != null) {
                        listener.onDismiss(item);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Integer division; for example, 24 px of padding gives a 4 px gap between rows.
            params.bottomMargin = pad / 6;
            list.addView(txt, params);
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The height wraps the list, so a short list takes only its own height and a taller one
        // scrolls.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(scroll, params);
    }
}

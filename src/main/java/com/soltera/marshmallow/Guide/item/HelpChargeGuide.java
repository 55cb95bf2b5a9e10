/*
 * Supplies the guide overlay built from guide_help_other_charge: the whole inflated layout acts as
 * one tap target whose clicks reach the listener set through setListener. Its fixed placement
 * values match FeedbackGuide's.
 */
package com.soltera.marshmallow.Guide.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.soltera.marshmallow.Guide.Component;
import com.soltera.marshmallow.R;

public class HelpChargeGuide implements Component {

    public interface HelpChargeGuideListener {
        void onGuideClick();
    }

    private HelpChargeGuideListener listener;

    public HelpChargeGuide() {
    }

    public void setListener(HelpChargeGuideListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // The listener is looked up when the tap happens, so replacing or clearing it after
        // getView takes effect at once; a null listener makes taps do nothing.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.guide_help_other_charge, null);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGuideClick();
                }
            }
        });
        return ll;
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 48;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 10;
    }
}

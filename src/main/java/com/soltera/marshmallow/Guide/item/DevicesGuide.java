/*
 * Supplies one guide overlay: it inflates the guide_devices layout, makes the whole layout one tap
 * target, and forwards each tap to the listener given through setListener, if any. The placement
 * getters return fixed values to the Component contract.
 */
package com.soltera.marshmallow.Guide.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.soltera.marshmallow.Guide.Component;
import com.soltera.marshmallow.R;

public class DevicesGuide implements Component {

    /**
     * Called for a tap anywhere on the inflated layout.
     */
    public interface DevicesGuideListener{
        void onGuideClick();
    }

    private DevicesGuideListener listener;

    public void setListener(DevicesGuideListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so the caller attaches the view itself. The listener field is
        // read at tap time, so setListener may be called before or after getView.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.guide_devices, null);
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
        return 32;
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

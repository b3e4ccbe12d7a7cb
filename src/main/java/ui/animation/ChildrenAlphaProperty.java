/*
 * Animatable property that fades all of a ViewGroup's direct children together, remembering the
 * last alpha in a view tag.
 */
package ui.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.telteria.exam.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup object) {
        Float alphaTag = (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);
        // A group that was never set reports full opacity, 1.0.
        return alphaTag != null ? alphaTag : Float.valueOf(1.0f);
    }

    @Override
    public void set(ViewGroup object, Float value) {
        float alpha = value.floatValue();
        // Stored as a boxed Float, so the cast in get succeeds.
        object.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
        int count = object.getChildCount();
        // Only current direct children are updated; children added later, or deeper descendants,
        // keep their own alpha.
        for (int i = 0; i < count; i++) {
            object.getChildAt(i).setAlpha(alpha);
        }
    }
}

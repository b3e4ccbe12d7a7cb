/*
 * Static helpers that resolve theme attributes through AttrResolver and mix colors through
 * ColorMixer; blendViewColors chains the two, resolving both colors from a view's theme before
 * blending them.
 */
package theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attr.AttrResolver;
import color.ColorMixer;

public class ThemeUtils {
    /**
     * 通过theme attr id获取主题资源
     */
    public static int resolveThemeInt(Context context, int resId, int defValue) {
        TypedValue outValue = AttrResolver.resolve(context, resId);
        // A null result from the resolver falls back to defValue; otherwise the raw TypedValue
        // data is returned.
        if (outValue != null) {
            return outValue.data;
        }
        return defValue;
    }

    /**
     * 获取主题中的资源id
     */
    public static int resolveThemeResource(Context context, int attrId, String type) {
        return AttrResolver.resolveOrThrow(context, attrId, type);
    }

    /**
     * 获取当前主题的颜色
     */
    public static int resolveViewThemeColor(View v, int attrId) {
        return AttrResolver.resolveForView(v, attrId);
    }

    /**
     * 获取主题颜色,或者默认的自定义颜色
     */
    public static int resolveViewThemeColorOr(View v, int attrId, int defValue) {
        // Only the view's context is used, so the result matches resolveThemeInt on that context.
        return resolveThemeInt(v.getContext(), attrId, defValue);
    }

    /**
     * 叠加两种颜色
     */
    public static int overlayColor(int dst, int src) {
        // ColorMixer.composite receives the arguments in the opposite order, src first.
        return ColorMixer.composite(src, dst);
    }

    public static int blendWithAlpha(int dst, int src, float xForm) {
        // The alpha of src is scaled by xForm and rounded: alpha 200 with xForm 0.5 becomes 100
        // before src is overlaid on dst.
        return overlayColor(dst, ColorMixer.withAlpha(src, Math.round(Color.alpha(src) * xForm)));
    }

    /**
     * 按透明比例混合颜色
     */
    public static int blendViewColors(View v, int baseColor, int overlayColor, float xForm) {
        return blendWithAlpha(resolveViewThemeColor(v, baseColor), resolveViewThemeColor(v, overlayColor), xForm);
    }
}

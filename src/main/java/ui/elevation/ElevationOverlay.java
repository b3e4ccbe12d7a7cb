package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.R;

import attrs.AttrResolver;

import colors.AlphaColors;

import theme.ThemeUtils;

/**
 * 根据 elevation 在 surface 颜色上叠加 overlay 颜色。
 */
public class ElevationOverlay {
    private final boolean overlayEnabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    public ElevationOverlay(Context context) {
        overlayEnabled = AttrResolver.resolveBoolean(context, R.attr.elevationOverlayEnabled, false); // 是否启用 overlay, 默认不启用
        overlayColor = ThemeUtils.resolveThemeInt(context, R.attr.elevationOverlayColor, 0);
        surfaceColor = ThemeUtils.resolveThemeInt(context, R.attr.colorSurface, 0);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 判断传入的颜色是否为 Surface color.
     */
    private boolean isSurfaceColor(int color) {
        return AlphaColors.withAlpha(color, 255) == surfaceColor;
    }

    /**
     * 根据 elevation 高度计算 overlay 颜色的透明度.
     *
     * @return 0 ~ 1.0
     */
    public float computeElevationAlpha(float elevation) {
        if (density <= 0 || elevation <= 0) {
            return 0f;
        }
        float ratio = elevation / density;
        float alpha = ((float) Math.log1p(ratio) * 4.5f + 2f) / 100f;
        return Math.min(alpha, 1.0f);
    }

    /**
     * 将传入的颜色与 overlay 颜色进行混合.
     *
     * @param backgroundColor 基础颜色
     * @param elevation       elevation
     */
    public int blendWithOverlay(int backgroundColor, float elevation) {
        float alpha = computeElevationAlpha(elevation);
        int backgroundAlpha = Color.alpha(backgroundColor);
        int blended = ThemeUtils.blendWithAlpha(
                AlphaColors.withAlpha(backgroundColor, 255),
                overlayColor,
                alpha
        );
        return AlphaColors.withAlpha(blended, backgroundAlpha);
    }

    /**
     * Returns the composited color of the provided overlay and background color, dependent on the
     * provided elevation.
     */
    public int compositeOverlay(int backgroundColor, float elevation) {
        return overlayEnabled && isSurfaceColor(backgroundColor)
                ? blendWithOverlay(backgroundColor, elevation)
                : backgroundColor;
    }

    public boolean isThemeEnabled() {
        return overlayEnabled;
    }
}

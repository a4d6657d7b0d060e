package com.example.client.compat;

/**
 * Namespace shim for {@code ModelFeatureRenderer.CrumblingOverlay}; never
 * instantiated — only the nullable parameter of
 * {@code BlockEntityRenderer.extractRenderState} names it.
 */
public final class ModelFeatureRenderer {

    /**
     * No instances; the nested type only serves as a parameter type.
     */
    private ModelFeatureRenderer() {
    }

    /**
     * Has a private constructor and no factory, so the bridge can only pass null.
     */
    public static final class CrumblingOverlay {

        private CrumblingOverlay() {
        }
    }
}

package skin.support.app;

/**
 * Stand-in for skin-support's AppCompat view inflater: a marker handed to
 * SkinCompatManager.addInflater. Views are inflated by AppCompat as usual.
 */
public class SkinAppCompatViewInflater {
}

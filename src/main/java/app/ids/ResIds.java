/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.ids;

public final class ResIds
{
    public static final int resId = 2131231064;
}

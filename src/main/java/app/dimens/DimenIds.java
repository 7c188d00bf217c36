/*
 * Holds two mutable static integer resource identifiers for paddings.
 */
package app.dimens;

/**
 * 资源 ID 集合
 */
public abstract class DimenIds {

    public static int paddingSmall = 2132017540;

    public static int paddingLarge = 2132017545;
}

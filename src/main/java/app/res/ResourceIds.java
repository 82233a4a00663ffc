/*
 * Exposes five non-final static int fields, each set from a named id in R when this class
 * initializes.
 */
package app.res;

public abstract class ResourceIds {
    public static int firstResourceId = R.id.firstButton;
    public static int secondResourceId = R.id.secondButton;
    public static int thirdResourceId = R.id.thirdButton;
    public static int fourthResourceId = R.id.fourthButton;
    public static int fifthResourceId = R.id.fifthButton;
}

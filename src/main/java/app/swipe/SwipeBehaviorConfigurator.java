/*
 * Adjusts a given SwipeDismissBehavior once, when constructed, by assigning its fields e, f and c.
 * The configurator keeps no reference to it.
 */
package app.swipe;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeBehaviorConfigurator {


    public SwipeBehaviorConfigurator(final SwipeDismissBehavior<?> mSwipeBehavior) {
        mSwipeBehavior.e = SwipeDismissBehavior.t(0, 0.1f, 1);
        mSwipeBehavior.f = SwipeDismissBehavior.t(0, 0.6f, 1);
        mSwipeBehavior.c = 0;

    }

}

// Stand-in for the adkit library (adkit.session.core.AdContext): the ad session a reward is
// granted in. The app only passes it along.
package adkit.session.core;

public interface AdContext {
}

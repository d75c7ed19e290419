/*
 * Marker types for clocks; Pausable adds nothing to Clock.
 */
package cattura.utils.time;

public interface Clock {
    interface Pausable extends Clock {}
}

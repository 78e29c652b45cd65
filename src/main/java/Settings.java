// Build settings.
final class Settings {
    // Licence level of a new or reset profile: 0, the trial.
    static int defaultLevel() {
        // LicenceTest checks the trial's limits on a new profile at this level.
        return 0;
    }
}

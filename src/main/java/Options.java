// Build options.
final class Options {
    // Licence level the level granted by the server (command 3) is added to: 0, the trial.
    static int getDifficulty() {
        // Always 0 here, so the granted level counts as it is.
        return 0;
    }
}

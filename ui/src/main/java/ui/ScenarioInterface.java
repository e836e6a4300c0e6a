package ui;

/**
 * The samples' scenarios, as the main window runs them.
 */
public interface ScenarioInterface
{
    /**
     * Runs the scenario at the given index of the names that the main window lists.
     */
    void runScenario(int index);
}

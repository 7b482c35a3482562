/*
 * Holds a medication's name and instructions, fixed at creation; being Serializable, it can be
 * carried whole in Bundle or Intent extras.
 */
package epic.mychart.android.library.medications;

import java.io.Serializable;

/**
 * A medication of the patient's list.
 */
public class Medication implements Serializable {
    private final String name;
    private final String instructions;

    public Medication(String name, String instructions) {
        this.name = name;
        this.instructions = instructions;
    }

    public String getName() {
        return name;
    }

    public String getInstructions() {
        return instructions;
    }
}

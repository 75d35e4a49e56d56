// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Lets a plugin add validators to the operation.
 */
public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /**
     * The validators of the operation; plugins may add to this list.
     */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}

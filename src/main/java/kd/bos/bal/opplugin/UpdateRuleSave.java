/*
 * Only registers an UpdateRuleSaveValidator for the operation, so all of its checks come from that
 * validator.
 */
package kd.bos.bal.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class UpdateRuleSave extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UpdateRuleSaveValidator());
    }
}

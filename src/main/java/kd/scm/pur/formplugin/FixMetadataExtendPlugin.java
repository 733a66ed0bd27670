/*
 * Reacts to field edits on this form: when the bizobject field changes it reads that field's
 * current value from the model, and it leaves every other field alone.
 */
package kd.scm.pur.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/* 采购模块修复元数据表 */

public class FixMetadataExtendPlugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		switch (name) {
			case "bizobject" : {
				
				this.getModel().getValue(name);
				break;
			}
			default :
				break;
		}

	}
	
	
}

package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host platform's event before a selector opens; a cancel keeps it closed.
 */
public class BeforeF7SelectEvent {

    private final IMetadata property;

    private final FormShowParameter formShowParameter;

    private boolean cancel;

    public BeforeF7SelectEvent(IMetadata property, FormShowParameter formShowParameter) {
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IMetadata getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * Stand-in of the host platform's event of a changed field value.
 */
public class PropertyChangedArgs {

    private final IMetadata property;

    public PropertyChangedArgs(IMetadata property) {
        this.property = property;
    }

    public IMetadata getProperty() {
        return property;
    }
}

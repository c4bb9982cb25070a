package kd.bos.dataentity.metadata;

/**
 * Stand-in of the host platform's metadata: a field or a form, known by its name.
 */
public interface IMetadata {

    String getName();
}

// Stand-in for the host platform (kd.bos): the base class of form models (the stand-in model extends it).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}

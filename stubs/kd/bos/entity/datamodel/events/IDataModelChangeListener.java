// Stand-in for the host platform (kd.bos): listener of model changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
    }
}

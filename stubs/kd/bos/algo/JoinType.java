// Stand-in for the host platform (kd.bos): the kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}

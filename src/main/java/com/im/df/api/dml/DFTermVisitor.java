/*
 * Double-dispatch callbacks, one per term kind; DFTermExpression chooses the logical or plain
 * expression callback by its operator.
 */
package com.im.df.api.dml;

public interface DFTermVisitor {

    public void visitField(DFTermField expression);

    public void visitExpression(DFTermExpression expression);

    public void visitLogicalExpression(DFTermExpression expression);

    public void visitValue(DFTermValue expression);

    public void visitCount(DFTermCount expression);

}

/* Stand-in of the gateway host: a function that expressions call by name. */
package com.garvozo.ignition.common.expressions;

public interface ExpressionFunction {

    Object execute(Object[] args) throws Exception;
}

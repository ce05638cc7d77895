/*
 * Five get-variable result statuses; ordinals follow declaration order, Accepted first.
 */
package eu.brarerix.ocpp.model.basic.types;

public enum GetVariableStatusEnumType {
    Accepted, Rejected, UnknownComponent, UnknownVariable, NotSupportedAttributeType
}

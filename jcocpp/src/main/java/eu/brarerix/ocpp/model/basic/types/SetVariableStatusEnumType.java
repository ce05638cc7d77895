/*
 * Eight statuses: the five get-variable statuses plus InvalidValue, OutOfRange and RebootRequired.
 */
package eu.brarerix.ocpp.model.basic.types;

public enum SetVariableStatusEnumType {
    Accepted, Rejected, InvalidValue, UnknownComponent, UnknownVariable, NotSupportedAttributeType, OutOfRange, RebootRequired
}

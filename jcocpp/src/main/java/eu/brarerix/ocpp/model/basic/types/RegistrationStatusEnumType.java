/*
 * Three registration outcomes; ordinals follow declaration order, Accepted being zero.
 */
package eu.brarerix.ocpp.model.basic.types;

public enum RegistrationStatusEnumType {
    Accepted, Pending, Rejected
}

/*
 * Fixed set of location values: five general ones, followed by three groups of four
 * module-specific ones.
 */
package eu.brarerix.ocpp.model.core;

public enum Location {
	Body, 
	Cable,
	EV,
	Inlet,
	Outlet,
	Module_1_PFCENV,
	Module_1_PFCRAD,
	Module_1_LLCMOS,
	Module_1_LLCDIO,
	Module_2_PFCENV,
	Module_2_PFCRAD,
	Module_2_LLCMOS,
	Module_2_LLCDIO,
	Module_12_PFCENV,
	Module_12_PFCRAD,
	Module_12_LLCMOS,
	Module_12_LLCDIO
}

/*
 * Operations that the AuthorizeSerializeUtil write methods apply to the stored map.
 */
package Authorize;

public enum OperateMethod {
	add,
	update,
	delete,
	deleteAll,
	createNew;
}

/*
 * Declares an entry point whose main method does nothing.
 */
package eu.brarerix.ocpp.test.msg;

public class test {
	 public static  void main(String[] args) {
	}
}

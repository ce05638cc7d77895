package eu.brarerix.ocpp.test.msg;

import eu.brarerix.ocpp.model.core.KeyValueType;

import java.util.ArrayList;

public class AllConfigResult {
	
	public void configListAdd(KeyValueType obj) {
		list.add(obj);
	}
	
	public ArrayList<KeyValueType> getList() {
		return list;
	}

	public void setList(ArrayList<KeyValueType> list) {
		this.list = list;
	}
	
	public boolean isGetIng() {
		return getIng;
	}
	
	public void setGetIng(boolean getIng) {
		this.getIng = getIng;
	}

	public ArrayList<KeyValueType> list = new ArrayList<KeyValueType>();
	
	boolean getIng = false;
	
	boolean set32 = false;
	boolean set33 = false;
	boolean set34 = false;
	boolean set36 = false;
	boolean set37 = false;
	boolean set39 = false;
	
	boolean set3E = false;
	boolean set3A = false;
	boolean set2D = false;
	boolean set41 = false;
	boolean set42 = false;
	boolean set43 = false;
	boolean set44 = false;
	boolean set45 = false;
	boolean set46 = false;
	boolean set47 = false;
	boolean set48 = false;
	boolean set49 = false;
	boolean set4A = false;
	boolean set4B = false;
	
	boolean set4C = false;
	boolean set4D = false;
	boolean set4E = false;
	boolean set4F = false;
	
	boolean set50 = false;
	boolean set51 = false;
	boolean set52 = false;
	
	
	
	public boolean getAll() {
		
		boolean res = set32 && set33 && set34 && set36 && set37 && 
				set39 && set3A && set3E && set2D && set41 &&
				set42 && set43 && set44 && set45 && set46 &&
				set47 && set48 && set49 && set4A && set4B && set4C &&
				set4D && set4E && set4F &&
				set50 && set51 && set52;
		
		return res;
	}
	
	public void setAllBoolean(boolean b) {

		set32 = b;
		set33 = b;
		set34 = b;
		set36 = b;
		set37 = b;

		set39 = b;
		set3E = b;
		set3A = b;
		set2D = b;
		set41 = b;
		set42 = b;
		set43 = b;
		set44 = b;
		set45 = b;
		set46 = b;
		set47 = b;
		set48 = b;
		set49 = b;
		set4A = b;
		set4B = b;
		set4C = b;
		set4D = b;

		set4E = b;
		set4F = b;

		set50 = b;
		set51 = b;
		set52 = b;
	}

	/**
	 * @return the set4E
	 */
	public boolean isSet4E() {
		return set4E;
	}

	/**
	 * @param set4e the set4E to set
	 */
	public void setSet4E(boolean set4e) {
		set4E = set4e;
	}

	/**
	 * @return the set4F
	 */
	public boolean isSet4F() {
		return set4F;
	}

	/**
	 * @param set4f the set4F to set
	 */
	public void setSet4F(boolean set4f) {
		set4F = set4f;
	}

	/**
	 * @return the set50
	 */
	public boolean isSet50() {
		return set50;
	}

	/**
	 * @param set50 the set50 to set
	 */
	public void setSet50(boolean set50) {
		this.set50 = set50;
	}

	/**
	 * @param set51 the set51 to set
	 */
	public void setSet51(boolean set51) {
		this.set51 = set51;
	}

	/**
	 * @return the set51
	 */
	public boolean isSet51() {
		return set51;
	}

	/**
	 * @param set52 the set52 to set
	 */
	public void setSet52(boolean set52) {
		this.set52 = set52;
	}

	/**
	 * @return the set52
	 */
	public boolean isSet52() {
		return set52;
	}

	/**
	 * @return the set32
	 */
	public boolean isSet32() {
		return set32;
	}

	/**
	 * @param set32 the set32 to set
	 */
	public void setSet32(boolean set32) {
		this.set32 = set32;
	}

	/**
	 * @return the set2D
	 */
	public boolean isSet2D() {
		return set2D;
	}

	/**
	 * @param set2d the set2D to set
	 */
	public void setSet2D(boolean set2d) {
		set2D = set2d;
	}

	/**
	 * @return the set33
	 */
	public boolean isSet33() {
		return set33;
	}

	/**
	 * @param set33 the set33 to set
	 */
	public void setSet33(boolean set33) {
		this.set33 = set33;
	}

	/**
	 * @return the set34
	 */
	public boolean isSet34() {
		return set34;
	}

	/**
	 * @param set34 the set34 to set
	 */
	public void setSet34(boolean set34) {
		this.set34 = set34;
	}

	/**
	 * @return the set36
	 */
	public boolean isSet36() {
		return set36;
	}

	/**
	 * @param set36 the set36 to set
	 */
	public void setSet36(boolean set36) {
		this.set36 = set36;
	}

	/**
	 * @return the set37
	 */
	public boolean isSet37() {
		return set37;
	}

	/**
	 * @param set37 the set37 to set
	 */
	public void setSet37(boolean set37) {
		this.set37 = set37;
	}

	/**
	 * @return the set39
	 */
	public boolean isSet39() {
		return set39;
	}

	/**
	 * @param set39 the set39 to set
	 */
	public void setSet39(boolean set39) {
		this.set39 = set39;
	}

	/**
	 * @return the set3E
	 */
	public boolean isSet3E() {
		return set3E;
	}

	/**
	 * @param set3E the set3E to set
	 */
	public void setSet3E(boolean set3E) {
		this.set3E = set3E;
	}

	/**
	 * @return the set3A
	 */
	public boolean isSet3A() {
		return set3A;
	}

	/**
	 * @param set3a the set3A to set
	 */
	public void setSet3A(boolean set3a) {
		set3A = set3a;
	}

	/**
	 * @return the set41
	 */
	public boolean isSet41() {
		return set41;
	}

	/**
	 * @param set41 the set41 to set
	 */
	public void setSet41(boolean set41) {
		this.set41 = set41;
	}

	/**
	 * @return the set42
	 */
	public boolean isSet42() {
		return set42;
	}

	/**
	 * @param set42 the set42 to set
	 */
	public void setSet42(boolean set42) {
		this.set42 = set42;
	}

	/**
	 * @return the set43
	 */
	public boolean isSet43() {
		return set43;
	}

	/**
	 * @param set43 the set43 to set
	 */
	public void setSet43(boolean set43) {
		this.set43 = set43;
	}

	/**
	 * @return the set44
	 */
	public boolean isSet44() {
		return set44;
	}

	/**
	 * @param set44 the set44 to set
	 */
	public void setSet44(boolean set44) {
		this.set44 = set44;
	}

	/**
	 * @return the set45
	 */
	public boolean isSet45() {
		return set45;
	}

	/**
	 * @param set45 the set45 to set
	 */
	public void setSet45(boolean set45) {
		this.set45 = set45;
	}

	/**
	 * @return the set46
	 */
	public boolean isSet46() {
		return set46;
	}

	/**
	 * @param set46 the set46 to set
	 */
	public void setSet46(boolean set46) {
		this.set46 = set46;
	}

	/**
	 * @return the set47
	 */
	public boolean isSet47() {
		return set47;
	}

	/**
	 * @param set47 the set47 to set
	 */
	public void setSet47(boolean set47) {
		this.set47 = set47;
	}

	/**
	 * @return the set48
	 */
	public boolean isSet48() {
		return set48;
	}

	/**
	 * @param set48 the set48 to set
	 */
	public void setSet48(boolean set48) {
		this.set48 = set48;
	}

	/**
	 * @return the set49
	 */
	public boolean isSet49() {
		return set49;
	}

	/**
	 * @param set49 the set49 to set
	 */
	public void setSet49(boolean set49) {
		this.set49 = set49;
	}

	/**
	 * @return the set4A
	 */
	public boolean isSet4A() {
		return set4A;
	}

	/**
	 * @param set4a the set4A to set
	 */
	public void setSet4A(boolean set4a) {
		set4A = set4a;
	}

	/**
	 * @return the set4B
	 */
	public boolean isSet4B() {
		return set4B;
	}

	/**
	 * @param set4b the set4B to set
	 */
	public void setSet4B(boolean set4b) {
		set4B = set4b;
	}

	/**
	 * @return the set4C
	 */
	public boolean isSet4C() {
		return set4C;
	}

	/**
	 * @param set4c the set4C to set
	 */
	public void setSet4C(boolean set4c) {
		set4C = set4c;
	}

	/**
	 * @return the set4D
	 */
	public boolean isSet4D() {
		return set4D;
	}

	/**
	 * @param set4d the set4D to set
	 */
	public void setSet4D(boolean set4d) {
		set4D = set4d;
	}
	
	
	public static void main(String[] args) {


		int n = 120;
		String decimalString = String.valueOf(n);
		System.out.println(decimalString);
	}
}

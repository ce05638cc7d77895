/*
 * Stages and applies general charger settings: time zone, module count and two maximum currents.
 * chargerNew and chargerNewAll parse text into nullable pending fields and queue a selector.
 * pollDeque then hands one selector to chargerNewOK, which moves the matching pending values into
 * the current fields. wAGenSet sets the current values directly. All state is static and shared.
 */
package eu.brarerix.ocpp.test.webappSetting;

import java.util.ArrayDeque;
import java.util.Queue;

public class WAGenSet {
    /**
     * Selectors in arrival order: 0 all, 1 time zone, 3 modules, 4 current A, 5 current B.
     */
    public static Queue<Byte> pendingSetSns = new ArrayDeque<>();
    // 时区
    public static byte timeZone;
    // 模块数量
    public static int numberOfModule;
    // 最大电流A
    public static int maxCurrentA;
    // 最大电流B
    public static int maxCurrentB;
    public static Byte timeZoneNew;
    // 模块数量
    public static Integer numberOfModuleNew;
    // 最大电流A
    public static Integer maxCurrentANew;
    // 最大电流B
    public static Integer maxCurrentBNew;

    /**
     * Applies one queued selector per call. Each pending field holds one value, so staging current
     * A as 16 and then 32 queues two selectors. The first poll sets 32; the second finds null and
     * does nothing.
     */
    public static void pollDeque(){
    	Byte poll = pendingSetSns.poll();
    	if(poll!=null) chargerNewOK(poll);
    }

    /**
     * Copies only non-null pending values and nulls them afterwards; a selector with no case, such
     * as 2, changes nothing.
     */
    public static void chargerNewOK(final byte setSn) throws NumberFormatException {
    	switch(setSn){
    	case 0://全部
    		if(timeZoneNew!=null) {
                timeZone = timeZoneNew;
                timeZoneNew=null;
            }
            if(numberOfModuleNew!=null) {
                numberOfModule = numberOfModuleNew;
                numberOfModuleNew=null;
            }
            if(maxCurrentANew!=null) {
                maxCurrentA = maxCurrentANew;
                maxCurrentANew=null;
            }
            if(maxCurrentBNew!=null) {
                maxCurrentB = maxCurrentBNew;
                maxCurrentBNew=null;
            }
            break;
    	case 1://时区
    		if(timeZoneNew!=null) {
                timeZone = timeZoneNew;
                timeZoneNew=null;
            }
            break;
    	case 3://模块
    		if(numberOfModuleNew!=null) {
                numberOfModule = numberOfModuleNew;
                numberOfModuleNew=null;
            }
            break;
    	case 4://电流a
    		if(maxCurrentANew!=null) {
                maxCurrentA = maxCurrentANew;
                maxCurrentANew=null;
            }
            break;
    	case 5://电流b
    		if(maxCurrentBNew!=null) {
                maxCurrentB = maxCurrentBNew;
                maxCurrentBNew=null;
            }
            break;
    	};
    }
    public static void chargerNewAll(String time_zone,
    		String NumberOfModules,
    		String Maximum_Output_Current_A,
    		String Maximum_Output_Current_B) throws NumberFormatException {
        // The selector is queued before parsing, so a bad string leaves selector 0 queued with the
        // earlier fields already staged.
        pendingSetSns.add((byte) 0);
        timeZoneNew = Byte.parseByte(time_zone);
        numberOfModuleNew = Integer.parseInt(NumberOfModules);
        maxCurrentANew = Integer.parseInt(Maximum_Output_Current_A);
        maxCurrentBNew = Integer.parseInt(Maximum_Output_Current_B);
    }
    /**
     * Queues even selectors that have no case here, and a parse failure still leaves the selector
     * queued.
     */
    public static void chargerNew(final byte setSn, final String value) throws NumberFormatException{
    	pendingSetSns.add(setSn);
    	switch(setSn){
    	case 1://时区
            timeZoneNew = Byte.parseByte(value);
            break;
    	case 3://模块
            numberOfModuleNew = Integer.parseInt(value);
            break;
    	case 4://电流a
            maxCurrentANew = Integer.parseInt(value);
            break;
    	case 5://电流b
            maxCurrentBNew = Integer.parseInt(value);
            break;
    	};
    }

    public static void wAGenSet(byte timeZone, int numberOfModule,
            int maxCurrentA, int maxCurrentB){
        // 时区
        WAGenSet.timeZone = timeZone;
        // 模块数量
        WAGenSet.numberOfModule = numberOfModule;
        // 最大电流A
        WAGenSet.maxCurrentA = maxCurrentA;
        // 最大电流B
        WAGenSet.maxCurrentB = maxCurrentB;
    }
}

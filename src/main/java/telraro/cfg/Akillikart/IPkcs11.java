/*
 * JNA mapping of the PKCS#11 functions used for slot discovery, login, object search and signing,
 * together with the two native structures they take. Out parameters use NativeLongByReference, so
 * callers read counts and handles without sizing buffers by NativeLong.SIZE. C_GetSlotList is
 * overloaded so the slot list can be passed as a NativeLong array or as a raw Pointer, including
 * null to query only the count.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;
import java.util.List;

public interface IPkcs11 extends Library {


    
    NativeLong C_Initialize(Pointer pInitArgs);
    NativeLong C_Finalize(Pointer pReserved);

    NativeLong C_GetSlotList(boolean tokenPresent, NativeLong[] pSlotList, NativeLongByReference pulCount);
    NativeLong C_GetSlotList(boolean tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);
    
    NativeLong C_CloseAllSessions(NativeLong slotID);
    NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify, NativeLongByReference phSession);
    NativeLong C_CloseSession(NativeLong hSession);
    /**
     * The PIN is passed as a byte array whose length is given separately in ulPinLen.
     */
    NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);
    NativeLong C_Logout(NativeLong hSession);
    
    NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);
    NativeLong C_FindObjects(NativeLong hSession, NativeLong[] phObject, NativeLong ulMaxObjectCount, NativeLongByReference pulObjectCount);
    NativeLong C_FindObjectsFinal(NativeLong hSession);
    NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);
    

    NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
    /**
     * pulSignatureLen carries the capacity of pSignature in and the signature's length out.
     */
    NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, NativeLongByReference pulSignatureLen);  

    
    
    /**
     * With ALIGN_NONE, JNA places the fields back to back with no padding; template arrays are
     * built with toArray so their entries are contiguous, as a C array requires.
     */
    public static class CK_ATTRIBUTE extends Structure {
        public NativeLong type;
        public Pointer pValue;
        public NativeLong ulValueLen;

        public CK_ATTRIBUTE() {
            super();
            // Hizalama yok (paketlenmiş yapı)
            this.setAlignType(Structure.ALIGN_NONE); 
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("type", "pValue", "ulValueLen");
        }
    }

    public static class CK_MECHANISM extends Structure {
        public NativeLong mechanism;
        public Pointer pParameter;
        public NativeLong ulParameterLen;

        public CK_MECHANISM() {

            super();
            this.setAlignType(Structure.ALIGN_NONE);
        }

        /**
         * Mechanism without parameters: pParameter is null and the length is zero.
         */
        public CK_MECHANISM(long mechType) {
            this();
            this.mechanism = new NativeLong(mechType);
            this.pParameter = null;
            this.ulParameterLen = new NativeLong(0);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("mechanism", "pParameter", "ulParameterLen");
        }
    }
}

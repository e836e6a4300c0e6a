/*
 * Stand-in for the wrapper's connector to the vendor's PKCS#11 module, for the PKCS#11 sample:
 * neither the module nor the card can be had here, so it hands out the simulated StandInToken
 * behind the PKCS11 interface. The functions the token does not hold answer
 * CKR_FUNCTION_NOT_SUPPORTED.
 */
package iaik.pkcs.pkcs11.wrapper;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PKCS11Connector {

    // The module and wrapper paths name native libraries, which the stand-in does not load
    public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath, String pkcs11WrapperPath) throws IOException {
        StandInToken token = new StandInToken();
        return (PKCS11) Proxy.newProxyInstance(PKCS11.class.getClassLoader(), new Class<?>[] { PKCS11.class }, (proxy, method, args) -> {
            Method function;
            try {
                function = StandInToken.class.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
            }
            if (!token.m_initialized && !method.getName().equals("C_Initialize") && method.getDeclaringClass() == PKCS11.class) {
                throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
            }
            try {
                return function.invoke(token, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}

/*
 * Stand-in for the MFT server's web service client. It fetches no WSDL: getMFTSOAP() returns a
 * port that answers on this machine and is a BindingProvider whose request context is a plain map.
 */
package com.opentext.mft.mftws;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;

import org.apache.commons.lang.StringUtils;

public class MFT_Service {

    public MFT_Service(URL wsdlLocation, QName serviceName) {
    }

    public MFT getMFTSOAP() {
        return new Port();
    }

    private static class Port implements MFT, BindingProvider {

        private final Map<String, Object> requestContext = new HashMap<String, Object>();

        private final Map<String, Object> responseContext = new HashMap<String, Object>();

        public String LoginWithAuthenticationToken(String userName, String authenticationToken) {
            return StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(authenticationToken) ? "1" : "0";
        }

        public Map<String, Object> getRequestContext() {
            return requestContext;
        }

        public Map<String, Object> getResponseContext() {
            return responseContext;
        }

        public Binding getBinding() {
            throw new UnsupportedOperationException();
        }

        public EndpointReference getEndpointReference() {
            throw new UnsupportedOperationException();
        }

        public <T extends EndpointReference> T getEndpointReference(Class<T> type) {
            throw new UnsupportedOperationException();
        }
    }
}

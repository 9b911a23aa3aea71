/*
 * Holds a public key as one Java String constant, joined from several lines of encoded text that
 * each end in a newline character.
 */
package com.garvovia.security;

public class IWCertPubKey {
	public static final String PubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2lfuIuXYhURj+Z0uKarLnEFTZLp204fu\n"+
		"I1rhs03Ce0VmhOH0X6k93SQ3wobJVkRZvZyjLGfRtUkwOfTkV/VF3Yd5yDTZZrlclGuibG9NJIqR\n" +
		"wzQmlvo0sfU0kpO8lAhgo5Fc5EWhEqLKhb86cMqxp0d95M6J6PzvNLJrvgzUnnIbl/z1HHSuA5ul\n" +
		"QgvNd11QLmI13AQvDnn66pW9jYJPRB06f6x+mkxIquFQQyk/37V5uFKFQbM3oGOoqTSnWMIb2V5E\n"+
		"qK8bLcis2UGfrQD3B2AaHHa6lfJNs6mbtK0rw8kdB6/wZWVKgEYJ+0LXLYMSTdje4t5MImfNt44h\n" +
		"I8X2JwIDAQAB\n";
}

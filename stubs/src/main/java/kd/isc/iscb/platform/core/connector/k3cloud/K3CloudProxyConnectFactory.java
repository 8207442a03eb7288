// Stand-in for the base platform's K3CloudProxyConnectFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;

public class K3CloudProxyConnectFactory extends ConnectionFactory {
}

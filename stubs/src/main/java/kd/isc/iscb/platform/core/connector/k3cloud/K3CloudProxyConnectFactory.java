// Stand-in for the base platform's factory of connections to another ERP system through its proxy: such a system can't be reached here, so no link opens one; callers only test for this type.
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;

public class K3CloudProxyConnectFactory extends ConnectionFactory {
}

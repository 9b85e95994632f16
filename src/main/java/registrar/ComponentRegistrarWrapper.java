/*
 * Returns the registrar's components, replacing each with a non-null i() value by t() applied to a
 * factory that runs the original h().a(container) inside ComponentTracer begin/end.
 */
package registrar;

import C2.c_2;
import C2.d_2;
import C2.i_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistrarWrapper implements i_2 {

	private static Object createTraced(String name, c_2 c, d_2 container) {
		try {
			ComponentTracer.begin(name);
			return c.h().a(container);
		} finally {
			ComponentTracer.end();
		}
	}

	@Override
	public List a(ComponentRegistrar r) {
		List clist = new ArrayList();
		for (c_2 c : (List<c_2>) r.getComponents()) {
			String name = c.i();
			if (name != null) {
				// The lambda captures original because c is reassigned on the next line.
				c_2 original = c;
				c = c.t(container -> createTraced(name, original, container));
			}
			clist.add(c);
		}
		return clist;
	}
}

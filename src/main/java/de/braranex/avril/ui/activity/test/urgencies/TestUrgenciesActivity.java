package de.braranex.avril.ui.activity.test.urgencies;

import java.util.List;

import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.ui.activity.test.TestListActivity;

/**
 * Lists the urgencies of an organization.
 */
public class TestUrgenciesActivity extends TestListActivity {
	public TestUrgenciesActivity() {
		super("urgencies");
	}

	@Override
	protected List<?> list(String token, String orgId) throws Exception {
		// 0 asks for all urgencies, not only the changed ones.
		return AvrilRESTHelper.listUrgencies(token, orgId, 0);
	}
}

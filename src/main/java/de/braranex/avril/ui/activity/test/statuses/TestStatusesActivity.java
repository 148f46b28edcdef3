package de.braranex.avril.ui.activity.test.statuses;

import java.util.List;

import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.ui.activity.test.TestListActivity;

/**
 * Lists the statuses of an organization.
 */
public class TestStatusesActivity extends TestListActivity {
	public TestStatusesActivity() {
		super("statuses");
	}

	@Override
	protected List<?> list(String token, String orgId) throws Exception {
		// 0 asks for all statuses, not only the changed ones.
		return AvrilRESTHelper.listStatuses(token, orgId, 0);
	}
}

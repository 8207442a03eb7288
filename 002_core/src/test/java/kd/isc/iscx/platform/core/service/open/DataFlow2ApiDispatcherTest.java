package kd.isc.iscx.platform.core.service.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscx.platform.core.res.StoreFixture;

class DataFlow2ApiDispatcherTest {

	@AfterEach
	void leave() {
		ServiceApiContext.setRequest(null);
	}

	@Test
	void theApiNumberOfTheRequestChoosesTheTriggerAndAFailureIsReported() {
		StoreFixture.login();
		ServiceApiContext.setRequest(new OpenApiRequest<>(new ServiceApiData("NO_SUCH_TRIGGER")));
		Map<String, Object> body = Collections.singletonMap("number", "ignored");

		CustomApiResult<Object> result = new DataFlow2ApiDispatcher().route(body);

		assertFalse(result.getStatus());
		assertEquals("500", result.getErrorCode());
		assertTrue(result.getMessage().contains("NO_SUCH_TRIGGER"), result.getMessage());
		assertFalse(result.getMessage().contains("ignored"));
	}
}

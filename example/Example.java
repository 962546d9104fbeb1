/*
 * Builds an accessor for the base URL in the first argument, with no coder or client certificate,
 * and prints the raw GET and JSON POST answers from its root path.
 */
import com.dornemex.remote.RemoteAccessor;
import com.dornemex.remote.util.HttpUtils;

/**
 * 示例：对参数给出的服务发一个GET和一个json POST，打印两个回答
 */
public class Example {

	public static void main(String[] args) {
		RemoteAccessor accessor = HttpUtils.getInstance().getNewRemoteAccessor(args[0], null, null);
		System.out.println("GET:  " + accessor.requestTextSync("/", null, null, data -> data));
		System.out.println("POST: " + accessor.requestSyncPost("/", "{\"hello\":\"world\"}", null, data -> data));
	}
}

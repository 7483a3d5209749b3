/*
 * Pairs a message kind with the travel system it concerns, both given to the constructor and
 * exposed by getters.
 */
package travel.ozon.mobile.model.fares;

public class ServiceMessage {

	public enum Type {
		Activate, Deactivate, Other;
	}

	public enum System {
		Avia, Railway, Hotels, Tour;
	}

	Type mType;

	System mSystem;

	public ServiceMessage(Type type, System system) {
		mType = type;
		mSystem = system;
	}

	public Type getType() {
		return mType;
	}

	public System getSystem() {
		return mSystem;
	}
}

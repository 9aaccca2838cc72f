package com.mivorio.dev627090.app652671;

import android.app.Application;

/**
 * The application's base class. The push service it was written for is not part of this build,
 * so it adds nothing to {@link Application}.
 */
public class AirBopApplication extends Application {
}

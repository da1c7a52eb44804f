/*
 * Marks a test class or method so that JUnit Jupiter registers six container extensions for it:
 * Redis, MySQL, Cannal, the Manticore write and search containers, and the local OQS engine
 * container.
 */
package com.calnelor.integration.test.utils.localization.annotation;

import com.calnelor.integration.test.utils.localization.container.OqsLocalContainer;
import com.calnelor.ultraman.test.tools.core.container.basic.CannalContainer;
import com.calnelor.ultraman.test.tools.core.container.basic.ManticoreSearchContainer;
import com.calnelor.ultraman.test.tools.core.container.basic.ManticoreWriteContainer;
import com.calnelor.ultraman.test.tools.core.container.basic.MysqlContainer;
import com.calnelor.ultraman.test.tools.core.container.basic.RedisContainer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith({
        // Extensions are registered in the listed order; OqsLocalContainer comes last, and it
        // reads MySQL, Redis and JDBC URL system properties when it starts, so those must be set
        // by then.
        RedisContainer.class,
        MysqlContainer.class,
        CannalContainer.class,
        ManticoreWriteContainer.class,
        ManticoreSearchContainer.class,
        OqsLocalContainer.class
})
public @interface OqsLocalExtension {
}

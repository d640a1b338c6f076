// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Either: a type only. Not shipped.
package com.mojang.datafixers.util;

public abstract class Either<L, R> {
}

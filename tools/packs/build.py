"""Writes every resource pack the game opens into src/main/resources.

Run from the project root: python3 tools/packs/build.py [module ...]
(the modules are sprites, sounds, texts and levels; without names all of them run).
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import sprites   # /3 /4 /6 /7 /9 /20 /21
import sounds    # /2
import texts     # /EN /0 /1 /8
import levels    # /11 ... /19

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')


def main():
    os.makedirs(OUT, exist_ok=True)
    packs = {}
    modules = (sprites, sounds, texts, levels)
    if len(sys.argv) > 1:
        modules = [m for m in modules if m.__name__ in sys.argv[1:]]
    for module in modules:
        packs.update(module.packs())
    for name, data in sorted(packs.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
